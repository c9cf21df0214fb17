package com.raldefen.dataloader.common.model;

/**
 * Dataload-wide settings, saved with the dataload. It has no settings of its own yet; the slot
 * keeps saved dataloads readable when settings are added.
 */
public class DataloadSettings {
}
