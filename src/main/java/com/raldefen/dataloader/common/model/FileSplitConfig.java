package com.raldefen.dataloader.common.model;

/**
 * Settings of a file_split step, saved with the step. The split limits themselves are output
 * properties (split_file, split_file_max_records, see FileStepSource), so this has none yet.
 */
public class FileSplitConfig {
}
