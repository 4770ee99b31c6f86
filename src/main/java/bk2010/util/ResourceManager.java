package bk2010.util;

import bk2010.Emulator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Provides encapsulation for internal resources, packaged into executable binary,
 * such as literal graphics.
 *
 */
public final class ResourceManager {
    
    private ResourceManager() {
        
    }
    
    private static BufferedImage emulatorIcon;
    
    /**
     * Finds the emulator icon resource in the packaged resources
     * (or, failing that, in the local resources directory),
     * loads it and caches the resulting BufferedImage.
     * If no resource found, just returns null instead.
     * @return BufferedImage with the emulator icon loaded.
     */
    public static BufferedImage getEmulatorIcon() {
        // A null result is not cached, so every call retries both lookups while the icon is
        // missing.
        if (emulatorIcon == null) {
            URL IconURL = Emulator.class.getResource("/resources/icon_filled.png");
            if (IconURL != null) try {
                emulatorIcon = ImageIO.read(IconURL);
            } catch (IOException e) {
                Log.error("Package contains %s, but it cannot be read", "emulator icon");
            }
            // Also reached when ImageIO.read finds no decoder and returns null; the relative path
            // resolves against the working directory.
            if (emulatorIcon == null) try {
                emulatorIcon = ImageIO.read(new File("resources/icon_filled.png"));
            } catch (IOException e) {
                Log.error("No %s", "emulator icon");
            }
        }
        return emulatorIcon;
    }
    
}
