// Stand-in for the MyCraft game, a host program that is not rebuilt here. It shows that it was launched:
// it prints its baseFolder and its arguments and opens a small window. With the system property
// mycraft.standin.closeAfter (seconds) it closes that window by itself, which ends the program.
package org.talsabex.mycraft;

import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

public class MyCraft {
	static File baseFolder;

	public static void main(String[] args) {
		System.out.println("MyCraft stand-in started");
		System.out.println("baseFolder: " + baseFolder);
		System.out.println("arguments: " + Arrays.toString(args));
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("MyCraft stand-in");
			frame.add(new JLabel("MyCraft stand-in: " + baseFolder, SwingConstants.CENTER));
			frame.setSize(400, 100);
			frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			frame.setVisible(true);
			String closeAfter = System.getProperty("mycraft.standin.closeAfter");
			if (closeAfter != null) {
				Timer timer = new Timer(Integer.parseInt(closeAfter) * 1000,
						e -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
				timer.setRepeats(false);
				timer.start();
			}
		});
	}
}
