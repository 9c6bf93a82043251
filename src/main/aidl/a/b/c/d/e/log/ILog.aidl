package a.b.c.d.e.log;

interface ILog {
    void upLog(int level, String title, String message, String controller, String extra);
}
