package com.belrorel.importfolder;

/**
 * Import folders over SMB2/3 (provider smb3, smbj), on the smbd of {@link SmbFolderTest}
 */
class Smb3FolderTest extends SmbFolderTest {

	@Override
	String provider() {
		return "smb3";
	}
}
