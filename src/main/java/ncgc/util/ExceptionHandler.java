/*
 * Both methods show the exception's text in a Swing warning dialog parented to a new JFrame and
 * then print its stack trace; they behave identically.
 */
package ncgc.util;

import java.io.Serializable;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class ExceptionHandler implements Serializable{

    public static void displayException(Exception e){
	JOptionPane.showMessageDialog(new JFrame(),e.toString(),"Warning",
				      JOptionPane.WARNING_MESSAGE);
	e.printStackTrace();
    }

    public static void display(Exception e){
	JOptionPane.showMessageDialog(new JFrame(),e.toString(),"Warning",
				      JOptionPane.WARNING_MESSAGE);
	e.printStackTrace();
    }
}
