// Stand-in for the outside ADM host's com.prilavia.adm.AdmMessage (no registry serves it).
package com.prilavia.adm;

/**
 * An entity sent as a message.
 */
public class AdmMessage extends AdmEntity {

	public AdmMessage(final AdmFactory factory, final String name, final boolean root) {
		super(factory, name, false, root);
	}
}
