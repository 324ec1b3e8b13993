package my.dorvitra.rar;

public class RarFile {
}
