package my.dorvitra.zip7;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AndroidZip7 {
	static {
		// Runs once, when the class is initialised. The native methods fail if the library cannot
		// load.
		System.loadLibrary("dorvitra_7z");
	}
	private File _file = null;
	/**
	 * Stays empty if the file is missing or unreadable, or if the native listing returns null.
	 */
	private List _list = new ArrayList();
	
	//7z 파일을 Decompression할 때 생성된 자원들을 저장.
	private Zip7Extract result = new Zip7Extract();

	private native Zip7Entry[] list7z(String path);
	private native Zip7Extract extractFile7z(String file, String dest, int entry_idx, int blockIdx, int pBuf, int size);
	private native Zip7Extract extractMem7z(String file, int entry_idx, int blockIdx, int pBuf, int size);
	private native void free7z(int pBuf);
	
	public AndroidZip7(File file) {
		_file = file;
		Zip7Entry[] ents = null;
		if (_file.exists() && _file.canRead()) {
			ents = list7z(_file.getAbsolutePath());
		}
		if (ents != null) _list = Arrays.asList(ents);
	}

	/**
	 * After close, result is null, so the extract methods must not be called again.
	 */
	public void close() {
		//7z 파일을 Decompression할 때 생성된 자원들을 해제한다.
		if (result != null) {
			free7z(result.getBufPointer());
			result.dispose();
			result = null;
		}
	}

	public List getList() {
		return _list;
	}
	
	//현재까지의 결과를 이용해서 특정 파일을 추출한다.
	public void extractFile(String dest, Zip7Entry ent) {
		if (_file.exists() && _file.canRead()) {
			//해당 경로에 상위 디렉토리가 존재하는지 검사하고 없으면 생성한다.
			File destFile = new File(dest);
			File destDir = destFile.getParentFile();
			if (destDir != null && !destDir.exists()) {
				if (!destDir.mkdirs()) throw new RuntimeException();
			}

			//파일이 존재할 때만 풀기를 시도한다.
			int offset = ent.getIndex();
			Zip7Extract r = extractFile7z(_file.getAbsolutePath(), dest, offset, result.getBlockIndex(), result.getBufPointer(), result.getBufSize());
			if (r == null) {
				//에러시 값을 초기화한다.
				result = new Zip7Extract();
				throw new RuntimeException();
			}

			//파일을 풀고 얻은 결과를 대입한다.
			result = r;
		}
	}

	//현재까지의 결과를 이용해서 현재의 Output 버퍼에 있는 파일을 추출한다.
	public byte[] extractMem(Zip7Entry ent) {
		if (_file.exists() && _file.canRead()) {
			int offset = ent.getIndex();
			Zip7Extract r = extractMem7z(_file.getAbsolutePath(), offset, result.getBlockIndex(), result.getBufPointer(), result.getBufSize());
			if (r != null) {
				result = r;
				return r.getByteArray();
			} else result = new Zip7Extract();
		}
		return null;
	}
}
