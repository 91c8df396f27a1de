/*
 * Adds a double quantity, mNumber, to BaseData and carries it through each constructor, the modify
 * patch and same().
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

public class BaseDataEx extends BaseData
{
    private double mNumber;
    
    public BaseDataEx()
    {
        mNumber = 0.0;
    }
    
    public BaseDataEx(BaseDataEx data)
    {
        super(data);
        if(data != this)
        {
            setNumber(data.mNumber);
        }
    }
    
    public BaseDataEx(JSONObject object)
    {
        super(object);
        setNumber(object.optDouble("number", 0.0));
    }
    
    @Override
	public void modifyData(JSONObject object)
    {
        super.modifyData(object);

        if(object.has("number"))
        {
            // Read as a double here, as in the JSON constructor.
            setNumber(object.optDouble("number", 0.0));
            setModified(true);
        }
    }
    
    /**
     * Overloads rather than overrides same(BaseData), so it runs only when the argument's static
     * type is BaseDataEx; the numbers must be exactly equal, e.g. 1.0 against 1.00001 gives false,
     * before the ids are compared.
     */
    public boolean same(BaseDataEx data)
    {
        if(mNumber != data.mNumber)
        {
            return false;
        }
        return super.same(data);
    }

    public double getNumber()
    {
        return mNumber;
    }

    public void setNumber(double number)
    {
        this.mNumber = number;
    }
}
