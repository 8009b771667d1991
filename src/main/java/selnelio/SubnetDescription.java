package selnelio;

import java.io.Serializable;

public class SubnetDescription implements Serializable
{   
	private long subnetValue;
    private long subnetMask;
    private long subnetLength;
    
    public SubnetDescription(String subnetDesc) throws Exception
    {
        // For now  only do masklengths        
        String addrPart = subnetDesc.substring(0,subnetDesc.indexOf('/'));
        String[] addrParts = addrPart.split("\\.");
        
        subnetValue = (Long.parseLong(addrParts[0]) << 24) | (Long.parseLong(addrParts[1]) << 16) | (Long.parseLong(addrParts[2]) << 8) | Long.parseLong(addrParts[3]);
            
        subnetLength = Long.parseLong(subnetDesc.substring(subnetDesc.indexOf('/') + 1));
        if ((subnetLength < 0) || (subnetLength > 32))
            throw new Exception("Invalid subnet prefix length: " + subnetLength);

        subnetMask = 0;
        
        // Shifts 32 times, setting ones for the first subnetLength bits: /16 gives 0xFFFF0000 and
        // /0 gives 0, which matches every address.
        for(int i = 0; i < 32; i++)
            if (i < subnetLength)
                subnetMask = (subnetMask << 1) | 1;
            else
                subnetMask = subnetMask << 1;            
    }
    
    public String toString()
    {
        return "" + ((subnetValue & 0xff000000) >> 24) + "." +  ((subnetValue & 0xff0000) >> 16) + "." + ((subnetValue & 0xff00) >> 8) + "." + (subnetValue & 0xff) + "/" + subnetLength;
    }    

    public boolean containsAddress(String addr)
    {
        String[] parts = addr.split("\\.");
        long matchValue = (Long.parseLong(parts[0]) << 24) | (Long.parseLong(parts[1]) << 16) | (Long.parseLong(parts[2]) << 8) | Long.parseLong(parts[3]);

        return ((subnetValue & subnetMask) == (matchValue & subnetMask));
    }
}
