package fi.evveno.jis;

import java.awt.Image;

/**
 * The base class of the image savers: holds the image to save and the path
 * of the file it is saved to.
 */
public abstract class ImageSaverInterface {
    /**
     * The image to be saved.
     */
    protected Image saveImage;
    /**
     * The path of the file the image is saved to.
     */
    protected String savePath;

    /**
     * Sets the image to be saved.
     * @param saveImage	The image to be saved.
     */
    public void setSaveImage(Image saveImage) {
	this.saveImage = saveImage;
    }

    /**
     * Sets the path of the file the image is saved to.
     * @param savePath	The path of the file.
     */
    public void setSavePath(String savePath) {
	this.savePath = savePath;
    }

    /**
     * Starts saving the image to the file given by setSavePath.
     * @return	true if the saving was started, false otherwise.
     */
    public abstract boolean saveIt();

    /**
     * Checks the status of the save operation.
     * @return	The status as a bit mask.
     */
    public abstract int checkSave();
}
