package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;

/**
 * Facts of the DICOM server installed here.
 */
public class DicomSrvToolbox
{
    /**
     * @return the parts of the dotted SERVER_VERSION setting, e.g. 8.2.1 gives [8, 2, 1]; empty
     *         when the setting is not set
     */
    public static Integer[] getVersionParts()
    {
        String version = IMEnvBase.getEnv("SERVER_VERSION");
        if (version == null || version.trim().length() == 0) {
            return new Integer[0];
        }
        // Split on literal dots. A non-numeric or empty part, as in "8.2b" or "8..2", throws
        // NumberFormatException.
        String[] parts = version.trim().split("[.]");
        Integer[] result = new Integer[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.valueOf(parts[i]);
        }
        return result;
    }
}
