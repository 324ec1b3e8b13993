package gpufilter;

public class SharpenFilter {
}
