package eldeno.noorex.services;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the program's single instance of each service by class. The instances are created
 * here, once, when the locator is first used. A class that was not registered gives null.
 */
public class ServiceLocator {

    private static final ServiceLocator instance = new ServiceLocator();

    private final Map<Class<?>, ServiceBase> services = new HashMap<Class<?>, ServiceBase>();

    private ServiceLocator() {
        services.put(BankCardService.class, new BankCardService());
    }

    public static ServiceLocator getInstance() {
        return instance;
    }

    public ServiceBase getInstanceByClass(Class<?> serviceClass) {
        return services.get(serviceClass);
    }
}
