// Stand-in of the host platform's ResManager: no translations, the given text is returned.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String projectName) {
        return text;
    }
}
