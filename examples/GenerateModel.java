/*
 * Builds an in-memory model named Orders with one factory, a two-valued Side enumeration, the
 * entities Address and Customer, a String-keyed map collection of Customer and a NewOrder message.
 * It then hands the model to the generator that args[0] selects, which writes the generated
 * classes under the directory args[1]. The message's fields cover primitive, primitive array,
 * enumeration, enumeration array, entity and entity array types.
 */
import com.prilavia.adm.AdmCollection;
import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmEntityArray;
import com.prilavia.adm.AdmEnumeration;
import com.prilavia.adm.AdmEnumerationArray;
import com.prilavia.adm.AdmFactory;
import com.prilavia.adm.AdmMessage;
import com.prilavia.adm.AdmModel;
import com.prilavia.adm.AdmPrimitive;
import com.prilavia.adm.AdmPrimitiveArray;
import com.prilavia.adm.IAdmGenerator;
import com.prilavia.json.adm.JsonAdmGenerator;
import com.prilavia.quark.adm.QuarkAdmGenerator;

import java.io.File;

/**
 * Builds a small model, as the ADM host would load it, and runs the generator named by the first
 * argument (json or quark) into the directory named by the second.
 *
 * Usage: java -cp target/classes examples/GenerateModel.java json target/generated/json
 */
public class GenerateModel {

	public static void main(final String[] args) throws Exception {
		final AdmModel model = new AdmModel("Orders", "com.example.orders");
		final AdmFactory factory = new AdmFactory(model, "OrdersFactory", (short)1);
		final AdmEnumeration side = new AdmEnumeration(model, "Side", "Buy", "Sell");

		final AdmEntity address = new AdmEntity(factory, "Address", true, false);
		address.addField("street", new AdmPrimitive(AdmPrimitive.Type.String));
		address.addField("zip", new AdmPrimitive(AdmPrimitive.Type.Integer));

		final AdmEntity customer = new AdmEntity(factory, "Customer", false, false);
		customer.addField("customerId", new AdmPrimitive(AdmPrimitive.Type.String));
		customer.addField("address", address);

		// The created collection is not assigned. Its String key type matches Customer's
		// customerId field, the key field that map collections look up by type.
		new AdmCollection(factory, "Customers", AdmCollection.Type.StringMap, customer, new AdmPrimitive(AdmPrimitive.Type.String));

		final AdmMessage order = new AdmMessage(factory, "NewOrder", false);
		order.addField("quantity", new AdmPrimitive(AdmPrimitive.Type.Integer));
		order.addField("price", new AdmPrimitive(AdmPrimitive.Type.Double));
		order.addField("urgent", new AdmPrimitive(AdmPrimitive.Type.Boolean));
		order.addField("symbol", new AdmPrimitive(AdmPrimitive.Type.String));
		order.addField("sent", new AdmPrimitive(AdmPrimitive.Type.Date));
		order.addField("fills", new AdmPrimitiveArray(AdmPrimitive.Type.Long));
		order.addField("side", side);
		order.addField("legSides", new AdmEnumerationArray(side));
		order.addField("shipTo", address);
		order.addField("stops", new AdmEntityArray(address));

		// Any first argument other than quark, a misspelt one included, selects the JSON
		// generator, and the argument itself is passed to create in both cases. Fewer than two
		// arguments end in ArrayIndexOutOfBoundsException.
		final IAdmGenerator generator = "quark".equals(args[0]) ? QuarkAdmGenerator.create(args[0]) : JsonAdmGenerator.create(args[0]);
		generator.generateClasses(model, new File(args[1]), false, false);
		System.out.println("Generated " + args[0] + " classes of model '" + model.getName() + "' into " + args[1]);
	}
}
