package com.example;

/** Test data: one of the app's own classes. */
public class App {
}
