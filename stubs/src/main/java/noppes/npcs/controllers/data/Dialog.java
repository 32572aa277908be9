// Stand-in for CustomNPCs' Dialog: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.controllers.data;

/** A dialog of an NPC: its id, title and text. */
public class Dialog {
    public int id = -1;
    public String title = "";
    public String text = "";

    public Dialog() {
    }

    public Dialog(int id, String title, String text) {
        this.id = id;
        this.title = title;
        this.text = text;
    }

    public int getId() {
        return id;
    }
}
