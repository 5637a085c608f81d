package com.nokia.odnp.service;

public final class R {
	public static final class attr {
	}

	public static final class bool {
		public static final int send_network_provider_fix_change_intents=0x7f030000;
	}

	public static final class string {
		public static final int app_name=0x7f020001;
		public static final int odnp_client_id=0x7f020000;
	}
}
