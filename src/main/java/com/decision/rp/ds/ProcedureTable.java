package com.decision.rp.ds;

import java.util.Hashtable;

/**
 * The box's procedures, keyed by their index.
 */
public class ProcedureTable extends Hashtable {

	public static ProcedureTable getInstance() {
		return SystemResource.getSystemResource().procedures;
	}
}
