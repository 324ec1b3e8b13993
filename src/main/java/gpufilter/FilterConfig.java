package gpufilter;

public class FilterConfig {
}
