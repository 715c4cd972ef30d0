package com.syvozo.android;

import android.util.SparseArray;

/**
 * <p>The purpose of this class is to hold a list of messages in the system, giving unique id to each message.
 */
public enum TbxMessage {
	// auth
	PasswordResetOK,
	PasswordResetFail,
	Logout,
	ForceLogout,
	BlockedUser,
	ShowRegistration,
	RegistrationError,
	FacebookLoginEnterPassword,

	// library
	LibraryLoading,
	LibraryLoaded,
	LoadLibraryError,
	UpdateBookProgress,
	RefreshContent,
	RefreshShelfContent,
	RefreshUserLibrary,
	DownloadContentEnded,

	// me
	UserDetailsUpdate,
	BalanceUpdate,
	InsufficientBalance,
	LowBalance,
	BalanceOK,
	Block,

	// store
	StoreUnavailable,

	// settings
	DataReset,
	;

	/**
	 * 25 is only the initial capacity; the map grows as needed.
	 */
	private static SparseArray<TbxMessage> lookupMap = new SparseArray<TbxMessage>(25);
	static {
		// Ids start at 1 and follow declaration order, so inserting or reordering constants
		// renumbers them. fromId returns null for 0 or an unknown id.
		int id = 1;
		for(TbxMessage tbxMsg : values()) {
			tbxMsg.msgId = id++;
			lookupMap.put(tbxMsg.msgId, tbxMsg);
		}
	}
	static TbxMessage fromId(int i){
		return lookupMap.get(i);
	}

	private int msgId;
	int getId() { return msgId; }

}
