package tv.cast.roku.utils;

/**
 * One media file of the grid: its name, path, size and type ("video", "music" or "image").
 */
public class pictureFacer {
    private String pictureName;
    private String picturePath;
    private String pictureSize;
    private String type;

    public String getPictureName() {
        return pictureName;
    }

    public void setPictureName(String pictureName) {
        this.pictureName = pictureName;
    }

    public String getPicturePath() {
        return picturePath;
    }

    public void setPicturePath(String picturePath) {
        this.picturePath = picturePath;
    }

    public void setPictureSize(String pictureSize) {
        this.pictureSize = pictureSize;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
