/*
 * Holds the Download transfer direction as one shared public constant.
 */
package com.nokia.odnp.xml.positioning;

import com.nokia.odnp.messaging.TransferItem;

public class DownloadConfig {

	public static final TransferItem.TransferDirection downloadType = TransferItem.TransferDirection.Download;
	
	
}
