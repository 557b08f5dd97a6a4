/*
 * Callback contract: a numeric failure code, or signed data with its signature.
 */
package com.ralroria.scenariocreator.java;

public abstract interface LicInfoResult
{
    public abstract void signatureFailedToReceive(int code);

    public abstract void signatureReceived(String sigData, String signature);
}
