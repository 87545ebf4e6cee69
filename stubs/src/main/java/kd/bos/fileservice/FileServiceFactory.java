// Stand-in for the Kingdee Cosmic platform class of this name: the file service on the local folder of the temp files
// (an uploaded file's url is its path there).
package kd.bos.fileservice;

import kd.bos.cache.CacheFactory;

public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return url -> CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
    }
}
