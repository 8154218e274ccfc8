package unnamed;

class FrameSize {

    final int width;
    final int height;

    FrameSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
