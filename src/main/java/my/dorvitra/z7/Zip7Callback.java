package my.dorvitra.z7;

/**
 * Progress and result callback of a 7z extraction. Error codes: 2 encrypted, 11 stream failure,
 * 12 unsupported method, 15 entry not found.
 */
public interface Zip7Callback {
	void onStart();

	void onProgress(String name, long size);

	void onError(int code, String message);

	void onSucceed();
}
