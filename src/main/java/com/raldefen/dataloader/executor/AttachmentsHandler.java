package com.raldefen.dataloader.executor;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.Sobject;
import com.raldefen.dataloader.common.formula.FormulaService;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.GlobalPathType;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.dataloader.dao.sfdc.SfdcStepSource;
import com.raldefen.dataloader.utils.DataloaderUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Binary (base64) field content of Salesforce records, kept as files in the attachments folder.
 * Exports save each value to a file named by the attachments_file_format formula and put the file
 * name, relative to the folder, in the record; imports read the file a record names. Without
 * attachments_folder the folder is that of the step's file source, else the run folder.
 */
public class AttachmentsHandler {
	private static final String FILE_URL_PREFIX = "file://";

	private final File folder;
	private final GlobalPathType folderType;
	private final String fileNameFormula;
	private final FormulaService formulaService;

	private AttachmentsHandler(File folder, GlobalPathType folderType, String fileNameFormula, FormulaService formulaService) {
		this.folder = folder;
		this.folderType = folderType;
		this.fileNameFormula = fileNameFormula;
		this.formulaService = formulaService;
	}

	/**
	 * Reads the attachments_* properties of the Salesforce side of the step.
	 */
	public static AttachmentsHandler build(String runDir, DataloadStep step, SfdcStepSource stepSource, FormulaService formulaService) {
		String path = stepSource.getString("attachments_folder");
		File folder = StringUtils.isBlank(path) ? getDefaultFolder(runDir, step, stepSource)
				: new File(DataloaderUtils.replacePathVars(stepSource.getVarHandler().replace(path)));
		GlobalPathType type = GlobalPathType.valueOf(stepSource.getString("attachments_folder_type", GlobalPathType.file_system.name()));
		return new AttachmentsHandler(folder, type, stepSource.getString("attachments_file_format"), formulaService);
	}

	/**
	 * The folder of the file on the other side of the step: the path itself when it is a folder or
	 * has no extension, else its parent folder.
	 */
	private static File getDefaultFolder(String runDir, DataloadStep step, SfdcStepSource stepSource) {
		StepSource fileSource = stepSource == step.getInput() ? step.getOutput() : step.getInput();
		if (fileSource != null && fileSource.isFile() && StringUtils.isNotBlank(fileSource.getPath())) {
			String path = DataloaderUtils.replacePathVars(fileSource.getPath());
			File file = new File(path);
			return file.isDirectory() || FilenameUtils.getExtension(path).isEmpty() ? file : file.getAbsoluteFile().getParentFile();
		}
		return new File(Dtils.firstNotBlank(runDir, "."));
	}

	/**
	 * The content of the file that an input value names, relative to the folder unless absolute
	 * (a "file://" prefix is allowed).
	 */
	public byte[] readBytes(String fileName) {
		checkFileSystem();
		String name = StringUtils.removeStart(fileName.trim(), FILE_URL_PREFIX);
		File file = new File(name).isAbsolute() ? new File(name) : new File(folder, name);
		if (!file.isFile()) {
			throw new BusinessException("Attachment file [" + file.getAbsolutePath() + "] not found");
		}
		try {
			return FileUtils.readFileToByteArray(file);
		} catch (IOException e) {
			throw new SystemException("Error reading attachment file [" + file.getAbsolutePath() + "]. " + e.getMessage(), e);
		}
	}

	/**
	 * Saves the content of a record's binary field and returns the file name to store in the
	 * record. The name formula may use any queried field of the record.
	 */
	public String writeBytes(Sobject sobject, Record record, byte[] bytes) {
		checkFileSystem();
		String formula = Dtils.firstNotBlank(fileNameFormula, getDefaultFileNameFormula(sobject.getName()));
		String fileName = TypeUtils.toString(formulaService.evaluate(formula, record.getValuesMap(), null, null));
		if (StringUtils.isBlank(fileName)) {
			throw new BusinessException("Attachment file name formula [" + formula + "] gave a blank name for record " + record.getId());
		}
		// each path part is cleaned, so the formula may build sub-folders with "/"
		fileName = Arrays.stream(fileName.split("[/\\\\]+")).filter(StringUtils::isNotBlank).map(Dtils::cleanFileName)
				.collect(Collectors.joining("/"));
		File file = new File(folder, fileName);
		try {
			FileUtils.writeByteArrayToFile(file, bytes);
		} catch (IOException e) {
			throw new SystemException("Error writing attachment file [" + file.getAbsolutePath() + "]. " + e.getMessage(), e);
		}
		return fileName;
	}

	private static String getDefaultFileNameFormula(String sobject) {
		if ("Attachment".equalsIgnoreCase(sobject)) {
			return "'files/' + ParentId + '/' + Id + '-' + Name";
		}
		if ("ContentVersion".equalsIgnoreCase(sobject)) {
			return "'files/' + Id + '-' + ensure_suffix(Title, '.' + FileExtension)";
		}
		return "'files/' + Id + '-' + Name";
	}

	private void checkFileSystem() {
		if (folderType != GlobalPathType.file_system) {
			throw new BusinessException("Attachments folder of type [" + folderType.getUILabel()
					+ "] is not supported by the dataloader; choose a File System folder");
		}
	}
}
