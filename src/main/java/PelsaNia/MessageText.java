/*
 * Holds one text string that starts empty and is replaced through `setText`.
 */
package PelsaNia;

public class MessageText {
    private String text;
    
    public MessageText(){
        text = "";
    }
    
    public void setText(String text) {
        this.text = text;
    }
}
