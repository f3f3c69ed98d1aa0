/*
 * Copies the bundled tessdata folder from installDir/tesseract into the tessdata folder next to
 * whichever executable tesseractPathProposal picks. On Windows that proposal prefers the embedded
 * executable, then the registry's InstallDir value, then a fixed default folder.
 */
package com.belrorel.installer.belrorel;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;
import com.belrorel.installer.update.WindowsRegistry;
import com.belrorel.installer.util.FileUtil;
import com.belrorel.installer.util.LinuxUtil;
import com.belrorel.installer.util.Log;

import java.io.File;
import java.io.IOException;

public class InstallTesseract {

    public void run(AbstractUIProcessHandler handler, String[] args) {
        String installDir = args[0].trim();
        File installedTessData = new File(tesseractPathProposal(installDir));
        // For "C:\Program Files\Tesseract-OCR\tesseract.exe" the target becomes "C:\Program
        // Files\Tesseract-OCR\tessdata".
        installedTessData = new File(installedTessData.getParentFile(), "tessdata");
        File embeddedTessData = new File(installDir, "tesseract");
        embeddedTessData = new File(embeddedTessData, "tessdata");

        try {
            // Copy failures are only logged, so the installer goes on.
            FileUtil.copyFolder(embeddedTessData, installedTessData);
        } catch (IOException e) {
            Log.error(e.getMessage(), e);
        }
    }

    public static String tesseractPathProposal(String installDir) {
        if (FileUtil.isWindows()) {
            File embedded = new File("%s\\tesseract\\tesseract\\tesseract.exe".formatted(installDir));
            if (embedded.exists())
                return embedded.getAbsolutePath();

            String path = WindowsRegistry.read("HKEY_LOCAL_MACHINE\\SOFTWARE\\Tesseract-OCR", "InstallDir");

            // A missing or empty registry value falls back to the usual default folder.
            if (path == null || path.isEmpty())
                path = "C:\\Program Files\\Tesseract-OCR";

            return "%s\\tesseract.exe".formatted(path);
        } else {
            return LinuxUtil.getCommandPath("tesseract");
        }
    }
}
