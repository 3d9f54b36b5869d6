/*
 * Describes a product video's access and stream flags, plus title, poster and one adaptive HLS
 * link per bitrate encoding.
 */
package com.welvirix.model;

import java.util.List;

public class ProductVod {
	/**
	 * Both flags stay false until parsed data sets them.
	 */
	public boolean authenticated = false;
	public boolean stream_available = false;
	public StreamInfo streams;

	public class StreamInfo {
		public String title;
		public String synopsis;
		public String poster;
		public List<Encoding> encodings;
	}

	public class Encoding {
		public int bitrate;
		public Links links;
	}

	public class Links {
		public String adaptiveHls;
	}
}
