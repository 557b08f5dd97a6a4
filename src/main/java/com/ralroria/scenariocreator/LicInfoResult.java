/*
 * Receives license-check signed data and signature, or a failure code.
 */
package com.ralroria.scenariocreator;

public interface LicInfoResult {
	public void signatureReceived(String signedData, String signature);
	public void signatureFailedToReceive(int errorcode);
}
