/*
 * Reads an uploaded spreadsheet temp file, imports its rows and reports the outcome through a
 * Result.
 */
package io.v.nutz.proposal.services;

import cn.wizzer.framework.base.Result;

import java.io.IOException;

import org.nutz.mvc.upload.TempFile;

public interface ProposalImportService {


    Result readExcelAndImport(TempFile tempFile) throws IOException;
}
