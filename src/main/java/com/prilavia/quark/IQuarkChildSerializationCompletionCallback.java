package com.prilavia.quark;

/**
 * <p>
 * Quark internal interface for notifying parent quarks that child quark serialization has completed.
 * </p>
 */
public interface IQuarkChildSerializationCompletionCallback {
	/**
	 * Called by the child quark when it has completed the serialization operation.
	 * 
	 * @param serializedLength
	 *            The length needed to serialize the child quark.
	 */
	public void childSerializeComplete(final int serializedLength);
}
