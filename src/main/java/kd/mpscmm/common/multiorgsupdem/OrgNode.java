package kd.mpscmm.common.multiorgsupdem;

/**
 * A node of the multi-org supply/demand relation graph, sent as JSON to the relation view: a demand org points to
 * the orgs it is supplied by (beDirectedId), a supply org to the orgs it supplies (pointId); x, y is a saved position.
 */
public class OrgNode {
    private String id;
    private String name;
    private final String type;
    private String[] pointId = new String[0];
    private String[] beDirectedId = new String[0];
    private int x;
    private int y;

    public OrgNode(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String[] getPointId() {
        return pointId;
    }

    public void setPointId(String[] pointId) {
        this.pointId = pointId;
    }

    public String[] getBeDirectedId() {
        return beDirectedId;
    }

    public void setBeDirectedId(String[] beDirectedId) {
        this.beDirectedId = beDirectedId;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
