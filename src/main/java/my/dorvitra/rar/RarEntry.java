package my.dorvitra.rar;

public class RarEntry {
}
