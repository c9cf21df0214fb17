package com.raldefen.dataloader.common.model.datamask;

/**
 * How a masked field gets its new value; DataMaskField.sub_type refines it (e.g. the kind of fake
 * value).
 */
public enum DataMaskType {
	fake,
	random,
	fixed,
	blank
}
