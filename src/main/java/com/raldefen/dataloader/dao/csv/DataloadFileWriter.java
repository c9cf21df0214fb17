package com.raldefen.dataloader.dao.csv;

import com.raldefen.common.core.utils.PathBuilder;
import com.raldefen.dataloader.dao.DataWriter;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Data writer which can take care of split files
 */
public abstract class DataloadFileWriter implements DataWriter {
	/**
	 * Index of split file. ${run.fileSplitIndex} variable can be used in file names
	 */
	private int nextFileSplitIndex = 0;
	private int splitIndexFormatDigits = 3;

	/**
	 * Pads the index to three digits, e.g. 7 becomes "007". From 1000 on it is left longer, not
	 * cut. Each call moves to the next index.
	 */
	protected File getNewSplitFile(File file) {
		File newFile = new PathBuilder().setPath(file.getAbsolutePath())
				.addParam("run.fileSplitIndex",
						StringUtils.leftPad(String.valueOf(nextFileSplitIndex),
								splitIndexFormatDigits, '0')).buildFile();
		nextFileSplitIndex++;

		return newFile;
	}

	protected File decorateWithSplitIndex(File file) {
		// Built in parts, so the text reads literally as the ${run.fileSplitIndex} variable.
		String varNameWithGuards = "$" + "{" + "run.fileSplitIndex"
				+ "}";
		String fullPath = file.getAbsolutePath();

		// only decorate if file name doesn't contain the variable name
		if (!fullPath.contains(varNameWithGuards)) {
			// For example, /data/out.csv becomes /data/out-${run.fileSplitIndex}.csv.
			file = new File(FilenameUtils.getFullPath(fullPath),
					FilenameUtils.getBaseName(fullPath) + "-"
							+ varNameWithGuards + "."
							+ FilenameUtils.getExtension(fullPath));
		}

		return file;
	}
}
