package com.belrorel.importfolder;

/**
 * Import folders over FTPS (FTP with explicit TLS), on the TLS listener of the server of
 * {@link FtpFolderTest}
 */
class FtpsFolderTest extends FtpFolderTest {

	@Override
	String provider() {
		return "ftps";
	}
}
