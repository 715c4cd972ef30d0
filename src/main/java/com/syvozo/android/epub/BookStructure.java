/*
 * Holds the parsed layout of an ebook: manifest entries indexed both by id and by href, the
 * reading-order spine, and the table-of-contents entries. addManifestItem must be called first,
 * because addSpineItem and addNavPoint resolve their targets through the manifest maps. An unknown
 * spine idref throws, while a nav point whose file has no manifest entry is silently skipped. The
 * paths and the fixed-layout flag are plain properties with no checks.
 */
package com.syvozo.android.epub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookStructure {

	private String opfPath;
	private String ncxPath;
	private String baseUrl;

	private Map<String, ManifestItem> manifestItemsById = new HashMap<String, ManifestItem>();
	/**
	 * No duplicate check here: a second item with the same href replaces the earlier one in this
	 * map.
	 */
	private Map<String, ManifestItem> manifestItemsByHref = new HashMap<String, ManifestItem>();

	private List<ManifestItem> spineItems = new ArrayList<ManifestItem>();
	private List<NavPoint> navPoints = new ArrayList<NavPoint>();
	
	private boolean isFixedLayout = Boolean.FALSE;

	public static class ManifestItem {
		public final String href;
		public final String mediaType;

		private ManifestItem(String href, String mediaType) {
			this.href = href;
			this.mediaType = mediaType;
		}
	}

	public static class NavPoint {

		/*
		 * Static
		 */
		private final static String SPACE_PER_DEPTH_UNIT = "      "; // 6 spaces

		public final int depth;
		public final String label;
		public final String src;
		public final ManifestItem manifest;

		private NavPoint(int depth, String label, String src,
				ManifestItem manifest) {
			this.depth = depth;
			this.label = label;
			this.src = src;
			this.manifest = manifest;
		}

		@Override
		public String toString() {
			return label;
		}

		public String toString(boolean addSpaces) {

			String retVal;
			if (!addSpaces) {
				retVal = label;
			} else {
				// A char array of length depth holds depth NUL chars, and each becomes six spaces;
				// depth 2 gives 12 spaces, depth 0 gives none.
				String spaces = new String(new char[depth]).replace("\0",
						SPACE_PER_DEPTH_UNIT);
				retVal = spaces + label;
			}

			return retVal;
		}
	}

	public final Long contentId;

	public BookStructure(Long contentId) {
		this.contentId = contentId;
	}

	public void addManifestItem(String id, String href, String mediaType) {
		ManifestItem i = new ManifestItem(href, mediaType);

		// put returns the previous mapping, so a non-null result means the id was already used and
		// the call throws.
		if (manifestItemsById.put(id, i) != null) {
			throw new RuntimeException("Illegal manifest-item, id = " + id);
		}

		manifestItemsByHref.put(href, i);
	}

	public void addSpineItem(String idref) {
		ManifestItem i = manifestItemsById.get(idref);
		if (i == null) {
			throw new RuntimeException("Illegal spine-item, idref = " + idref);
		}

		spineItems.add(i);
	}

	public void addNavPoint(int depth, String label, String src) {
		String srcWithoutId = src;
		int i;
		// The test is > 0 rather than >= 0, so a src starting with "#" is looked up unchanged;
		// "ch1.html#sec2" becomes "ch1.html".
		if ((i = src.lastIndexOf("#")) > 0) {
			srcWithoutId = srcWithoutId.substring(0, i);
		}

		ManifestItem manifest = manifestItemsByHref.get(srcWithoutId);
		if (manifest != null) {
			navPoints.add(new NavPoint(depth, label, src, manifest));
		}
	}

	public void setOpfPath(String opfPath) {
		this.opfPath = opfPath;
	}

	public String getOpfPath() {
		return opfPath;
	}

	public void setNcxPath(String ncxPath) {
		this.ncxPath = ncxPath;
	}

	public String getNcxPath() {
		return ncxPath;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getBaseUrl() {
		return baseUrl;
	}
	
	public void setIsFixedLayout(boolean isFixedLayout){
		this.isFixedLayout = isFixedLayout;
	}
	
	public boolean getIsFixedLayout(){
		return isFixedLayout;
	}

	/**
	 * Returns the internal list itself, so changes by callers show up here.
	 */
	public List<ManifestItem> getSpine() {
		return spineItems;
	}

	public List<NavPoint> getTOC() {
		return navPoints;
	}
}
