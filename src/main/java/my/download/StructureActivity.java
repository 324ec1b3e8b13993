package my.download;

public class StructureActivity {
}
