/*
 * Holds one list entry: a directory path and a file name, empty for header entries, plus a size
 * string and modification time for files. getFileSize appends " KB" to the stored text, and
 * getFileDate formats the stored Date with inputFormat, so each expects its setter to have run
 * first.
 */
package pdac.com.TiffViewer.Light;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TiffObject{
		private String pathName;
		private String fileName;
		private String fileSize;
		private Date parsed;
		private String fileDate;
		
		DateFormat inputFormat = new SimpleDateFormat("MMM dd HH:mm, yyyy");

		public TiffObject(String pathName, String fileName) {
			this.pathName = pathName;
			this.fileName = fileName;
		}
		public String getPathName() {
			return pathName;
		}
		public String getFileName() {
			return fileName;
		}
		public String getFileSize() {
			return fileSize + " KB";
		}
		public String getFileDate() {
			return inputFormat.format(parsed);
		}
		public void setFileDate(long date) {
			parsed = new Date(date);
		}
		public void setFileSize(String fileSize) {
			this.fileSize = fileSize;
		}
	}
