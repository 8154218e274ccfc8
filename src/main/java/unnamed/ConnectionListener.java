package unnamed;

interface ConnectionListener {

    /** Both null once publishing starts; errorCode is the code of a server's refusal. */
    void onOpenConnectionResult(Exception e, String errorCode);

    void onWriteError(Exception e);

    void onCloseConnectionResult(int result);
}
