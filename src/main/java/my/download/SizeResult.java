package my.download;

public class SizeResult {
}
