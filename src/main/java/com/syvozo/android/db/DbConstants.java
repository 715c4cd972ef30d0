/*
 * Collects table and column names for book, table-of-contents, component, weight, reading-position
 * and bookmark storage as constants, so SQL built elsewhere refers to shared names instead of
 * repeated literals.
 */
package com.syvozo.android.db;

import android.provider.BaseColumns;

/**
 * Extending BaseColumns makes its _ID and _COUNT names available beside these to any class that
 * implements or references this interface.
 */
public interface DbConstants extends BaseColumns {

	public static final String TB_BOOK = "Books";
	
	public static final String CL_BOOK_BASE_URL = "book_base_url";
	public static final String CL_BOOK_OPF_PATH = "book_opf_path";
	public static final String CL_BOOK_NCX_PATH = "book_ncx_path";

	public static final String TB_TOC = "TOC";
	
	public static final String CL_TOC_LABEL = "toc_label";
	public static final String CL_TOC_URL = "toc_url";
	public static final String CL_TOC_DEPTH = "toc_depth";
	
	public static final String CL_CONTENT_ID = "content_id";

	public static final String TB_COMPONENTS = "Components";
	
	public static final String CL_COMPONENTS_URL = "cmp_url";
	public static final String CL_COMPONENTS_TYPE = "cmp_type";
	public static final String CL_COMPONENTS_SEQ = "cmp_seq";
	
	public static final String TB_WEIGHTS = "Weights";
	public static final String TB_READPOS = "ReadPositions";
	public static final String TB_BOOKMARK = "UserBookmarks";

	public static final String CL_WEIGHTS_STR = "weights_str";
	public static final String CL_READ_POS_STR = "read_pos_str";
	
	public static final String CL_BM_CHAPTER = "ubm_chapter";  
	public static final String CL_BM_BOOK_PERCENTAGE = "ubm_book_percentage";  
	public static final String CL_BM_CHAP_PERCENTAGE = "ubm_chap_percentage";
	
	
}
