package gpufilter;

public class GammaFilter {
}
