// Stand-in for the outside ADM host's com.prilavia.adm.EAdmException (no registry serves it).
package com.prilavia.adm;

/**
 * Raised by the ADM host and its generator plug-ins.
 */
public class EAdmException extends Exception {

	private static final long serialVersionUID = 1L;
}
