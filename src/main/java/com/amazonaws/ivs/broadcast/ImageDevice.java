package com.amazonaws.ivs.broadcast;

@SuppressWarnings("unused")
public abstract class ImageDevice extends Device {
    /**
     * The radian values are about 0, pi/2, pi and 3*pi/2, one per quarter turn.
     */
    public enum Rotation {
        ROTATION_0(0f),
        ROTATION_90(1.5708F),
        ROTATION_180(3.141592F),
        ROTATION_270(4.71239F);

        final float radians;
        Rotation(float radians) {
            this.radians = radians;
        }
    }
    // Set to true to have this device automatically rotated to match `Display::getRotation`.
    public abstract void rotateOnConfigurationChanges(boolean rotate);
    public abstract boolean willRotateOnConfigurationChanges();
    // Returns an `ImagePreviewView` that renders this device.
    public abstract ImagePreviewView getPreviewView();
    public abstract ImagePreviewView getPreviewView(BroadcastConfiguration.AspectMode mode);
    // Rotates the incoming image by a given rotation.
    @Override
    public abstract void setRotation(float radians);
    /**
     * Convenience overload that forwards the enum's radian value.
     */
    public void setRotation(Rotation rotation) { setRotation(rotation.radians); }
}
