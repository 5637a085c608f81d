/*
 * Holds the Upload transfer direction as one shared public constant.
 */
package com.nokia.odnp.xml.fingerprint;

import com.nokia.odnp.messaging.TransferItem;

public class UploadConfig {

	public static final TransferItem.TransferDirection uploadType = TransferItem.TransferDirection.Upload;
	
}
