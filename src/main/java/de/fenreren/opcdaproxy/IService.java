package de.fenreren.opcdaproxy;

public interface IService {

    /**
     * Will be invoked before any start-method is invoked
     */
    void init() throws Exception;

    void start();

    void stop();

}
