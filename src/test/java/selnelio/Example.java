package selnelio;

/**
 * Prints the prefix that SubnetDescription parses, whether each of two addresses lies in it, and
 * what crutils.validateEmail makes of an email address.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.out.println("Usage: Example a.b.c.d/n address1 address2 email");
            return;
        }
        SubnetDescription subnet = new SubnetDescription(args[0]);
        System.out.println("Prefix: " + subnet);
        System.out.println(args[1] + " in prefix: " + subnet.containsAddress(args[1]));
        System.out.println(args[2] + " in prefix: " + subnet.containsAddress(args[2]));
        System.out.println("Email \"" + args[3] + "\" validates as: \""
                + crutils.validateEmail(args[3], null) + "\"");
    }
}
