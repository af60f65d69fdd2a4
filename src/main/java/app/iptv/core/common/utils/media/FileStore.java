/*
 * Holds a list of FileModel objects by reference. setFileList keeps the caller's list without
 * copying it, and getFileList returns that same list, which is empty until first set.
 */
package app.iptv.core.common.utils.media;

import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel;

import java.util.ArrayList;
import java.util.List;

/** The list of local files of one kind that FilePlayerActivity walks through. */
public class FileStore {
    private List<FileModel> fileList = new ArrayList<>();

    public List<FileModel> getFileList() {
        return fileList;
    }

    public void setFileList(List<FileModel> fileList) {
        this.fileList = fileList;
    }
}
