package kd.mpscmm.common.multiorgsupdem;

/**
 * 多组织供需关系图的节点：id、名称、类型（demand/supply）、指向的节点、被指向的节点、坐标
 */
public class OrgNode {

    private String id;

    private String name;

    private String type;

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
