package lzma;

public class LzmaDecoder {
}
