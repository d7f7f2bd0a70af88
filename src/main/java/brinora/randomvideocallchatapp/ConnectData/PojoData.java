package brinora.randomvideocallchatapp.ConnectData;

/** Holds the room id the room server last handed out. */
public class PojoData {
    private static final PojoData instance = new PojoData();
    private String roomid;

    public static PojoData getInstance() {
        return instance;
    }

    public void setRoomid(String roomid) {
        this.roomid = roomid;
    }
}
