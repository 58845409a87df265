/*
 * Stores the text, resource key and module given at construction and resolves them only in
 * loadKDString, so each call returns the text in the language current at that moment.
 */
package kd.mpscmm.msbd.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds an enum constant's display text with its resource key and module, and loads it in the current
 * language when asked.
 */
public class MultiLangEnumBridge {

	private final String description;
	private final String resourceID;
	private final String systemType;

	public MultiLangEnumBridge(String description, String resourceID, String systemType) {
		this.description = description;
		this.resourceID = resourceID;
		this.systemType = systemType;
	}

	public String loadKDString() {
		return ResManager.loadKDString(description, resourceID, systemType);
	}
}
