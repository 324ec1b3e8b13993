package gpufilter;

public class FilterPipeline {
}
