package com.obvelor.lisa.utils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * The meta data of a document (test case, model, run document): who made it with which version
 * of the program, and who edited it last. Read and written by {@link MetaUtils}.
 */
public class Meta implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private Version createVersion = new Version();
	private Version lastEditedVersion;

	public Version getCreateVersion() {
		return createVersion;
	}

	public void setCreateVersion(Version createVersion) {
		this.createVersion = createVersion;
	}

	/** @return the last edit, or null when the document was not edited after it was made */
	public Version getLastEditedVersion() {
		return lastEditedVersion;
	}

	public void setLastEditedVersion(Version lastEditedVersion) {
		this.lastEditedVersion = lastEditedVersion;
	}

	/** The meta data as its XML element. */
	@Override
	public String toString() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		MetaUtils.getInstance().writeMetaTag(pw, this);
		pw.flush();
		return sw.toString().trim();
	}

	/**
	 * One stamp of the meta data: the program version and build, the author, the source the
	 * document came from, the date and the host.
	 */
	public static class Version implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;

		private String versionNumber;
		private String buildNumber;
		private String author;
		private String source;
		private String date;
		private String host;

		public String getVersionNumber() {
			return versionNumber;
		}

		public void setVersionNumber(String versionNumber) {
			this.versionNumber = versionNumber;
		}

		public String getBuildNumber() {
			return buildNumber;
		}

		public void setBuildNumber(String buildNumber) {
			this.buildNumber = buildNumber;
		}

		public String getAuthor() {
			return author;
		}

		public void setAuthor(String author) {
			this.author = author;
		}

		public String getSource() {
			return source;
		}

		public void setSource(String source) {
			this.source = source;
		}

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}

		public String getHost() {
			return host;
		}

		public void setHost(String host) {
			this.host = host;
		}
	}
}
