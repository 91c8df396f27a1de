/*
 * Category entry held in public fields; strings start null and the constructor sets only subTag,
 * to -1.
 */
package cn.bribetec.mby.data;

import java.io.Serializable;

public class CateClassData implements Serializable
{
    public String id;
    public String noneImage;
    public String p_id;
    public String imageName;
    public String name;
    public String parent_path;
    public int    subTag;
    
    public CateClassData()
    {
        subTag = -1;
    }

}
