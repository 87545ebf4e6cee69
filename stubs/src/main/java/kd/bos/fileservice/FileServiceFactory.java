// Stand-in for the Kingdee Cosmic platform class of this name: the file service on a local folder (kd.bos.standin.Files).
package kd.bos.fileservice;

import kd.bos.standin.Files;

public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return Files::open;
    }
}
