package ir.brasalio.present.feature.tasks

/** What the controller form of [TasksScreen] reads: the tasks source. */
internal class AppController(val tasks: TasksSource)
